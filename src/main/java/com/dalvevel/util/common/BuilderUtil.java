/*
 * Answers whether a class is Builder itself or any subtype of it.
 */
package com.dalvevel.util.common;

public class BuilderUtil 
{
    private BuilderUtil()
    {
        
    }
    
    public static boolean isBuilder( Class<?> classType )
    {
        return Builder.class.isAssignableFrom(classType);
    }
    

}
