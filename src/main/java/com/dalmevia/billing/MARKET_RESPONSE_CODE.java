/*
 * Gives each Market billing response an integer code and maps codes back to constants through a
 * table filled once when the enum class loads.
 */
package com.dalmevia.billing;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MARKET_RESPONSE_CODE {
	
	RESULT_OK (0),
	RESULT_USER_CANCELED (1),
	RESULT_SERVICE_UNAVAILABLE (2),
	RESULT_BILLING_UNAVAILABLE (3),
	RESULT_ITEM_UNAVAILABLE (4),
	RESULT_DEVELOPER_ERROR (5),
	RESULT_ERROR (6);
	
	/**
	 * Lookup for the enum 
	 */
	private static final Map<Integer, MARKET_RESPONSE_CODE> lookupTable = new HashMap<Integer, MARKET_RESPONSE_CODE>();
	
    /**
     * Populate the lookup table on loading time 
     */
    static {
            for (MARKET_RESPONSE_CODE r : EnumSet.allOf(MARKET_RESPONSE_CODE.class))
                    lookupTable.put(r.getCode(), r);
    }
    
    
    private int code;
    
    private MARKET_RESPONSE_CODE(int code) {
		this.code = code;
	}
    
    public int getCode() {
		return code;
	}
    
    /**
     * Returns null for any code outside 0 to 6, so a caller that compares the result with
     * RESULT_OK treats such a code as not OK.
     */
    public static MARKET_RESPONSE_CODE get(int code) { 
        return lookupTable.get(code); 
    }

}
