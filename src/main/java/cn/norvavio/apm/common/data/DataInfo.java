/*
 * Combines one BaseInfo and one BusInfo into the top-level report payload that Gson serializes.
 * create passes config and duration to BaseInfo, and passes type, page, contents and the
 * configured ABI to BusInfo.
 */
package cn.norvavio.apm.common.data;

import android.content.Context;

import cn.norvavio.apm.common.core.IDynamicConfig;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataInfo {
    @Expose
    public BaseInfo baseInfo;
    @Expose
    public List<BusInfo> busInfo = new ArrayList<>();

    public static DataInfo create(Context context, IDynamicConfig config, long duration, int type, String activePage, HashMap<String, String> contents, boolean isInnerRelease) {
        DataInfo dataInfo = new DataInfo();
        BaseInfo baseInfo = BaseInfo.create(context, config, duration, isInnerRelease);
        // A null config passes a null ABI, so abi_type maps to null. Otherwise a missing ABI
        // becomes an empty string.
        BusInfo busInfo = BusInfo.create(context, type, config != null ? config.getString(IDynamicConfig.CommonConfigEnum.config_abi_type.name(), "") : null, activePage, contents);

        // 组合数据
        dataInfo.baseInfo = baseInfo;
        dataInfo.busInfo.add(busInfo);
        return dataInfo;
    }
}
