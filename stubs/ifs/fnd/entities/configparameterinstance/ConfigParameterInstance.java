// Stand-in for the framework's configuration instance record, which is not served: only the fields the code uses.
package ifs.fnd.entities.configparameterinstance;

import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndText;

public class ConfigParameterInstance extends FndRecord {

    public final FndText areaName = new FndText(this, "AREA_NAME");
    public final FndText instanceName = new FndText(this, "INSTANCE_NAME");
    public final FndText groupName = new FndText(this, "GROUP_NAME");
    public final FndArray<ConfigParameter> parameters = new FndArray<>(this, "PARAMETERS", ConfigParameter::new);

    public ConfigParameterInstance() {
        super("CONFIG_PARAMETER_INSTANCE");
    }
}
