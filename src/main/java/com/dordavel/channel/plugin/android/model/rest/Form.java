package com.dordavel.channel.plugin.android.model.rest;

import java.util.Collections;
import java.util.List;

/**
 * The questions a message asks the user to answer, one input each.
 */
public class Form {

    private List<Input> inputs;

    public List<Input> getInputs() {
        // Never null: a form without inputs gives an immutable empty list.
        return inputs != null ? inputs : Collections.emptyList();
    }

    public static class Input {

        private String label;

        public String getLabel() {
            return label;
        }
    }
}
