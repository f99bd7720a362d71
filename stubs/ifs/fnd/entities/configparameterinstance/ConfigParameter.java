// Stand-in for the framework's configuration parameter record, which is not served: only the fields the code uses.
package ifs.fnd.entities.configparameterinstance;

import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndText;

public class ConfigParameter extends FndRecord {

    public final FndText parameterName = new FndText(this, "PARAMETER_NAME");
    public final FndText parameterType = new FndText(this, "PARAMETER_TYPE");
    public final FndText parameterValue = new FndText(this, "PARAMETER_VALUE");
    public final FndBinary binaryValue = new FndBinary(this, "BINARY_VALUE");

    public ConfigParameter() {
        super("CONFIG_PARAMETER");
    }
}
