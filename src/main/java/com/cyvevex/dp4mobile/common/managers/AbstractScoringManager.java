/*
 * Holds the subclass-installed scoring provider; getInstance throws IllegalStateException until
 * instance is set.
 */
package com.cyvevex.dp4mobile.common.managers;

public abstract class AbstractScoringManager {
    protected static AbstractScoringManager instance;

    public static AbstractScoringManager getInstance() {
        if ( instance == null ) {
            throw new IllegalStateException( "AbstractScoringManager not initialized" );
        }
        return instance;
    }


    public abstract String getScoringData();
}
