package com.eldebex.Holders;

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
	 * A null argument or null string field on the argument yields false instead of throwing. A
	 * non-UserDataHolder argument still throws, because the cast sits outside the try. The
	 * image-saved flags are not compared.
	 */
	@Override 
	public boolean equals(Object object) {
	    boolean isEqual = false;

	    UserDataHolder udh2 = (UserDataHolder) object;

	    try {
		    if (	(udh2.id  == this.id) &&
		    		 udh2.name.equals(this.name) &&
		    		 udh2.gender == this.gender && 
		    		 udh2.birthDay.equals(this.birthDay) && 
		    		 udh2.imageUrl.equals(this.imageUrl) && 
		    		 udh2.username.equals(this.username) &&
		    		 udh2.mail.equals(this.mail)
		    		) 
				isEqual = true;
	    } catch (Exception e) { }
	    
	    return isEqual;
	}

 

}
