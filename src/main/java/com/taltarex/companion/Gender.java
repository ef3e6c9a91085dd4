/*
 * Two values, male and female, with no fields or methods.
 */
package com.taltarex.companion;

public enum Gender {
    MALE, FEMALE
}
