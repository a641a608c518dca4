/*
 * Stand-in for the hosting platform's conversion option: the variables the conversion runs with.
 */
package kd.bos.entity.botp;

import java.util.Map;

public class ConvertOption {

    private final Map<String, String> variables;

    public ConvertOption(Map<String, String> variables) {
        this.variables = variables;
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
