/*
 * Holds one comment on an event: its author's profile, text, tags, like state and an optional
 * attached image. Values are set through public fields or one of three constructors: full, copy
 * and empty.
 */
package com.eldebex.Holders;

import java.util.ArrayList;

public class CommentsDataHolder {
		
		public int id; 	
		public int eventId;  
		public ArrayList<TagHolder> tags;  
		public String body; 	
		public String profileImageUrl; 	
		public boolean isProfileImageFileSave;
		public boolean iLike; 	
		public String createdDate; 
		public int likesCount; 
		public String profileName;
		public int profileId;
		
		/**
		 * Starts false in every constructor. Neither the full nor the copy constructor sets it,
		 * imageUrl or isImageFileSave, so these stay false and null until assigned.
		 */
		public boolean imagePostUploadedNow = false;
		
		public String imageUrl; 	
		public boolean isImageFileSave;
		
		public CommentsDataHolder (int id, int eventId, ArrayList<TagHolder> tags, String body, String profileImageUrl, boolean isProfileImageFileSave,
									boolean iLike, String createdDate, int likesCount, String profileName, int profileId) {
			
			this.id 						= id ;
			this.eventId 					= eventId ;
			this.tags 						= tags;
			this.body 						= body ;
			this.profileImageUrl 			= profileImageUrl ;
			this.isProfileImageFileSave 	= isProfileImageFileSave ;
			this.iLike 						= iLike ;
			this.createdDate 				= createdDate ;
			this.likesCount 				= likesCount ;
			this.profileName 				= profileName ;
			this.profileId 					= profileId ;
		}
		
		
		/**
		 * Copies field by field. The tags list is the same object as the source's, so edits to it
		 * show in both.
		 */
		public CommentsDataHolder (CommentsDataHolder cdh) {
			this.id 						= cdh.id ;
			this.eventId 					= cdh.eventId ;
			this.tags 						= cdh.tags;
			this.body 						= cdh.body ;
			this.profileImageUrl 			= cdh.profileImageUrl ;
			this.isProfileImageFileSave 	= cdh.isProfileImageFileSave;
			this.iLike 						= cdh.iLike ;
			this.createdDate 				= cdh.createdDate ;
			this.likesCount 				= cdh.likesCount ;
			this.profileName 				= cdh.profileName ;
			this.profileId 					= cdh.profileId ;
		}
		
		public CommentsDataHolder () {
			
		}
		
}
