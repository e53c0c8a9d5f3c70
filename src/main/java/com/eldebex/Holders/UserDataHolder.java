package com.eldebex.Holders;

import android.text.TextUtils;

public class UserDataHolder { 
	
    /**
     * These are the only two values gender is meant to hold.
     */
    public static final int GENDER_MALE   = 0;
    public static final int GENDER_FEMALE = 1;

	
	public int id  ; 
	public String name ; 
	public int gender; // see constants 
	public String birthDay; 
	public String imageUrl;

	public boolean isImageSaved;
	public boolean isBigImageSaved;

	public String username; 
	public String mail; 

	public UserDataHolder (int id, String name, int gender, 
							  String birthDay, String imageUrl, boolean isImageSaved, boolean isBigImageSaved, String username,String mail) 
	{

		this.id 			
		= id ; 
		this.name		
		= name ; 
		this.gender 		
		= gender ; 
		this.birthDay 		
		= birthDay ; 
		this.imageUrl 		
		= imageUrl ; 
		this.isImageSaved 	
		= isImageSaved ; 
		this.isBigImageSaved 
		= isBigImageSaved ; 
		this.username		
		= username ; 
		this.mail 		
		= mail ; 

	}
	
	public UserDataHolder() {
		
	}

	/**
	 * A null argument yields false instead of throwing, and two null string fields are equal. A
	 * non-UserDataHolder argument still throws, because the cast sits outside the try. The
	 * image-saved flags are not compared.
	 */
	@Override 
	public boolean equals(Object object) {
	    boolean isEqual = false;

	    UserDataHolder udh2 = (UserDataHolder) object;

	    try {
		    if (	(udh2.id  == this.id) &&
		    		 TextUtils.equals(udh2.name, this.name) &&
		    		 udh2.gender == this.gender && 
		    		 TextUtils.equals(udh2.birthDay, this.birthDay) && 
		    		 TextUtils.equals(udh2.imageUrl, this.imageUrl) && 
		    		 TextUtils.equals(udh2.username, this.username) &&
		    		 TextUtils.equals(udh2.mail, this.mail)
		    		) 
				isEqual = true;
	    } catch (Exception e) { }
	    
	    return isEqual;
	}

 

}
