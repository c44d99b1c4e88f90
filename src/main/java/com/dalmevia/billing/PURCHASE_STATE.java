/*
 * Names the three purchase states by integer code and maps a code back to its constant through a
 * static table built when the class loads.
 */
package com.dalmevia.billing;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PURCHASE_STATE {

		PURCHASED (0),
		CANCELED (1),
		REFUNDED (2);
		
		/**
		 * Lookup for the enum 
		 */
		private static final Map<Integer, PURCHASE_STATE> lookupTable = new HashMap<Integer, PURCHASE_STATE>();
		
		 /**
	     * Populate the lookup table on loading time 
	     */
	    static {
	            for (PURCHASE_STATE r : EnumSet.allOf(PURCHASE_STATE.class))
	                    lookupTable.put(r.getCode(), r);
	    }
	    
	    private int code;
	    
	    private PURCHASE_STATE(int code) {
			this.code = code;
		}
	    
	    public int getCode() {
			return code;
		}
	    
	    /**
	     * Codes other than 0, 1 and 2 yield null.
	     */
	    public static PURCHASE_STATE get(int code) { 
	        return lookupTable.get(code); 
	    }
   }
