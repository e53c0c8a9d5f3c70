package com.eldebex.Holders;

/**
 * Pairs a data string with an int price. Instances fill the men and women price lists.
 */
public class PriceHolder {
		
		public String data;
		public int price;
		
		public PriceHolder (String data, int price) {
			this.data 	= data;
			this.price 	= price;
		}
		
}
