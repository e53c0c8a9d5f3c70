/*
 * Extends an event summary with its detail-page data: description, address, per-date men and women
 * prices, lineup, age limits, dress code, services and a stream link. The summary is kept by
 * reference in edh rather than copied into fields here.
 */
package com.eldebex.Holders;

import java.util.ArrayList;

public class EventFullDataHolder {
		
		public EventsDataHolder edh;
		
		public String description; 
		public String address; 
		
		public ArrayList<PriceHolder> menPrices; 
		public ArrayList<PriceHolder> womenPrices; 
		public String djs;
		public String genres;
		
		public int malesAges; 
		public int femalesAges; 
		public String promotion;  
		public String dressCode;   
		
		public String serviceEmail; 
		public ArrayList<Integer> services;
		public String streamingUrl;
		
		
		
		public EventFullDataHolder (EventsDataHolder edh, String description, String address, 
									ArrayList<PriceHolder> menPrices,ArrayList<PriceHolder> womenPrices, 
									String djs, String genres, int malesAges, int femalesAges, String promotion, 
									String dressCode, String serviceEmail, ArrayList<Integer> services,
									String streamingUrl) {
			
			this.edh 							= edh;
			this.description 					= description;
			this.address 						= address;
			this.menPrices 						= menPrices;
			this.womenPrices 					= womenPrices;
			this.djs 							= djs ;
			this.genres 						= genres;
			this.malesAges 						= malesAges;
			this.femalesAges					= femalesAges;
			this.promotion 						= promotion;
			this.dressCode 						= dressCode;
			this.serviceEmail 					= serviceEmail;
			this.services 						= services;
			this.streamingUrl					= streamingUrl;
		}
		
		/**
		 * Builds a holder with only the summary set. Every other field stays null or zero until
		 * assigned, so readers see null lists and strings.
		 */
		public EventFullDataHolder (EventsDataHolder edh) {
			this.edh 							= edh;
		}
		
}
