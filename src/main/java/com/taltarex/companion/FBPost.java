/*
 * An enum of three constants, YES, NO and EXPLICT, without fields.
 */
package com.taltarex.companion;

public enum FBPost
{
    YES,
    NO,
    EXPLICT;
    
}
