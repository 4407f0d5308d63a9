// Stand-in for the host platform's ConvertFuncLoader: the business-cloud functions of the conversion formulas.
package kd.bos.entity.botp.runtime;

import kd.bos.entity.function.FunctionTypes;

public class ConvertFuncLoader {

    public static FunctionTypes loadBizCloudFuncTypes() {
        return new FunctionTypes().add("bizcloud", "GetSrcEntityNumber", "GetSrcBillNo");
    }
}
