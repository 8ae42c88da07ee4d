/*
 * Holds a type string and a message string with value equality, plus a create factory that does
 * the same as the constructor.
 */
package com.soldara.jiraxporter.utils;

import java.util.Objects;

public class PairStruct {

	private String type;
    private String msg;

    public PairStruct(String type, String msg) {
        this.type = type;
        this.msg = msg;
    }

    public String gettype() {
        return this.type;
    }

    public String getmsg() {
        return this.msg;
    }
    
    @Override
    public boolean equals(Object obj){
    	if(obj == null)
    		return false;
    	if(obj instanceof PairStruct){
    		PairStruct objToCompare = (PairStruct) obj;
    		// Both type and msg must match by equals; hashCode hashes the same two fields, so
    		// equal pairs hash alike.
    		return (type != null && type.equals(objToCompare.gettype()) && msg != null && msg.equals(objToCompare.getmsg()));
    	}
    	return false;
    }
    
    @Override
    public int hashCode(){
    	return Objects.hash(type, msg);
    }
    
    public static PairStruct create(String type, String msg){
    	return new PairStruct(type, msg);
    }
}
