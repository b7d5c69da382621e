package meme;

import nordetia.DOMElement;

/**
 * Simple condition class which can be initialized to control
 * a condition-triggered event. At present this implementation can only
 * deal with numbers as conditions, representing time in ticks.
 * The condition string is expected in the form PREFIX=value; the
 * number after the last '=' is used as the interval.
 */
public class Condition {
	
	private String cond;
	private boolean timeCondition;
	private double timeValue;
	private double timeInterval;
	
    /**
     * Ctor.
     * @param condition the condition string, e.g. PREFIX=10
     */
    public Condition(String condition) {
    	cond = condition;
    	try {
    		// With no '=' lastIndexOf gives -1, so the whole string is parsed; "STOP=10" gives 10.
    		// A parse failure or a null string leaves timeCondition false.
    		String condValue = cond.substring(cond.lastIndexOf("=")+1);
	        timeInterval = Double.valueOf(condValue);
	        timeValue = timeInterval;
    		timeCondition = true;
    	} catch (Exception e) {
    		timeCondition = false;
    	}
    }
    
    /**
     * Unimplemented method.
     * @param data
     */
    public void initializeCondition(DOMElement data) {
    	
    }
    
    /**
     * Checks whether the given tick has reached the next
     * interval and, if so, advances to the following one.
     * @param time
     * @return true if condition is met, false if it has not.
     */
    public boolean checkCondition(double time) {
    	if (timeCondition == true) {
    		if (time >= timeValue) {
    			// Advances by only one interval per call: with an interval of 10, calls at 10 and
    			// at 35 each return true, and the next threshold becomes 30. An interval of 0
    			// makes every call return true.
    			timeValue += timeInterval;
    			return true;
    		}
    	}
    	return false;
    }
}
