/*
 * Pairs a tagged user's username with their integer id.
 */
package com.eldebex.Holders;

public class TagHolder {
		
		public String username;
		public int id;
		
		public TagHolder (String username, int id) {
			this.username 	= username;
			this.id 		= id;
		}
		
}
