/*
 * Carries the list-level data of one event: image, name, venue, planner, price range, join state,
 * dates, location and live flag. It can be built from values, copied from another instance or
 * created empty, and equals compares most fields by value.
 */
package com.eldebex.Holders;

public class EventsDataHolder {
		
		public int id ;
		
		public String imageUrl;
		public boolean isFileSave;
		
		public String name ;
		public String venue ;
		public String planner ;
		public int minPrice ;
		public int maxPrice ;
		public boolean iJoin ;
		public int joinCount ;
		public String startDate;
		public String endDate;
		public double latitude;
		public double longitude;
		public boolean live;
		
		public EventsDataHolder (int id, String imageUrl, String name, 
								String venue, String planner, int minPrice, int maxPrice, 
								boolean iJoin, int joinCount, String startDate, String endDate,
								double latitude, double longitude, boolean live) {
			
			this.id 			= id;
			this.imageUrl 		= imageUrl;
			// Stays false here whatever the arguments; only the copy constructor or a later
			// assignment sets it to true.
			this.isFileSave 	= false;
			this.name 			= name ;
			this.venue 			= venue;
			this.planner 		= planner ;
			this.minPrice 		= minPrice;
			this.maxPrice 		= maxPrice;
			this.iJoin 			= iJoin ;
			this.joinCount 		= joinCount;
			this.startDate		= startDate;
			this.endDate		= endDate;
			this.latitude		= latitude;
			this.longitude		= longitude;
			this.live			= live;
		}
		
		public EventsDataHolder (EventsDataHolder edh) {
			this.id 			= edh.id;
			this.imageUrl 		= edh.imageUrl;
			this.isFileSave 	= edh.isFileSave;
			this.name 			= edh.name;
			this.venue 			= edh.venue;
			this.planner 		= edh.planner;
			this.minPrice 		= edh.minPrice;
			this.maxPrice 		= edh.maxPrice;
			this.iJoin 			= edh.iJoin ;
			this.joinCount 		= edh.joinCount ;
			this.startDate		= edh.startDate;
			this.endDate		= edh.endDate;
			this.latitude		= edh.latitude;
			this.longitude		= edh.longitude;
			this.live			= edh.live;
		}
		
		public EventsDataHolder() {
			
		}

		
		/**
		 * Casts without a type check, so a non-EventsDataHolder argument throws ClassCastException
		 * and null throws NullPointerException. A null string field on the argument also throws.
		 * Latitude and longitude are not compared, so two events that differ only in location are
		 * equal.
		 */
		@Override 
		public boolean equals(Object object)
		{
		    boolean isEqual = true;

		    EventsDataHolder edh2 = (EventsDataHolder) object;

		    if (	edh2.id != this.id ||
		    		!(edh2.imageUrl).equals(this.imageUrl) ||
		    		(edh2.isFileSave != this.isFileSave) ||
		    		!(edh2.name).equals(this.name) ||
		    		!(edh2.venue).equals(this.venue) ||
		    	 	!(edh2.planner).equals(this.planner) ||
		    		edh2.minPrice != this.minPrice ||
		    		edh2.maxPrice != this.maxPrice ||
		    		edh2.iJoin != this.iJoin ||
		    		edh2.joinCount != this.joinCount ||
		    		!(edh2.startDate).equals(this.startDate) ||
		    		!(edh2.endDate).equals(this.endDate) ||
		    		edh2.live != this.live) {
		        isEqual = false;
		    }
		    return isEqual;
		}
}
