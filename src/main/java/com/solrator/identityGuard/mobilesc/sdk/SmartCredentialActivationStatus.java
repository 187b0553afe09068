package com.solrator.identityGuard.mobilesc.sdk;

import java.util.Objects;

/**
 * Enumerates possible smart credential activation statuses.
 *
 */
public class SmartCredentialActivationStatus {

    /**
     * The smart credential activation status is activated.
     */
    public static final SmartCredentialActivationStatus ACTIVATED = new SmartCredentialActivationStatus("Activated");

    /**
     * The smart credential activation status is not activated.
     */
    public static final SmartCredentialActivationStatus NOT_ACTIVATED = new SmartCredentialActivationStatus("Not Activated");

    /**
     * The smart credential activation status is partially activated.
     */
    public static final SmartCredentialActivationStatus PARTIALLY_ACTIVATED = new SmartCredentialActivationStatus("Partially Activated");

    /**
     * The smart credential activation status is unknown.
     */
    public static final SmartCredentialActivationStatus UNKNOWN = new SmartCredentialActivationStatus("Unknown");

    private final String label;
    
    /**
     * This array must be declared after the four constants, because static fields are initialised
     * in order and earlier entries would be null.
     */
    private static final SmartCredentialActivationStatus[] allStatuses =
	{
		SmartCredentialActivationStatus.ACTIVATED, 
		SmartCredentialActivationStatus.NOT_ACTIVATED, 
		SmartCredentialActivationStatus.PARTIALLY_ACTIVATED, 
		SmartCredentialActivationStatus.UNKNOWN,
	};

    /**
     * Private constructor used to create instances of the enum.
     */
    private SmartCredentialActivationStatus(String label){
        this.label = label;
    }

    /**
     * Returns the appropriate {@code ActivationStatus} based on the given {@code name}.
     *
     * @param name the name to use in the search.
     * @return the {@code ActivationStatus} corresponding to the {@code name} or throws an exception.
     * @throws IllegalArgumentException thrown if no {@code ActivationStatus} matching {@code name} is found.
     * @throws NullPointerException if {@code name} is {@code null}.
     */
    public static SmartCredentialActivationStatus valueOf(String name) throws IllegalArgumentException, NullPointerException {
    	Objects.requireNonNull(name);
    	for(int i = 0; i < allStatuses.length; i ++) {
    		// Matches against the display label, such as "Not Activated", not against the constant
    		// name, and the comparison is case-sensitive.
    		if(allStatuses[i].toString().equals(name)) {
    			return allStatuses[i];
    		}
    	}
    	throw new IllegalArgumentException("No constant found for "+ name);
    }

    /**
     * Returns the label of this status.
     */
    @Override
    public String toString(){
        return label;
    }

}
