/*
 * Stand-in for the hosting platform's event after the source query is built: the source fields
 * to read, to which a plug-in may add.
 */
package kd.bos.entity.botp.plugin.args;

import java.util.Set;

public class AfterBuildQueryParemeterEventArgs {

    private final Set<String> srcFields;

    public AfterBuildQueryParemeterEventArgs(Set<String> srcFields) {
        this.srcFields = srcFields;
    }

    public void addSrcField(String field) {
        srcFields.add(field);
    }
}
