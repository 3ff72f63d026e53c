/*
 * Checked exception carrying a text message for failures while reading a local hero XML response.
 */
package com.galveno.ride100days.localhero.apiv_1_2;

public class LocalHeroParserException extends Exception {
    private static final long serialVersionUID = -1212613249225538538L;

    public LocalHeroParserException(String description) {
        super(description);
    }
}
