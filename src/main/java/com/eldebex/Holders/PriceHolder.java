package com.eldebex.Holders;

/**
 * Pairs a date string with an int price. Instances fill the men and women price lists.
 */
public class PriceHolder {
		
		public String date;
		public int price;
		
		public PriceHolder (String date, int price) {
			this.date 	= date;
			this.price 	= price;
		}
		
}
