/*
 * The start of the hosting platform's stand-in: loads a data file, runs one job given on the
 * command line, prints the result as JSON, and writes the store back to the data file so that
 * jobs chain.
 *
 *   op     <data.json> <entity> <operation key> <id,id,...> [name=value ...]
 *   import <data.json> <entity> <rows.json> [importtype] [KeyFields]
 *   push   <data.json> <rule id> <id,id,...> [name=value ...]
 */
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.plugin.impt.ImportRunner;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Launcher {

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: op <data.json> <entity> <key> <ids> [name=value ...] | "
                    + "import <data.json> <entity> <rows.json> [importtype] [KeyFields] | push <data.json> <rule> <ids> [name=value ...]");
            System.exit(2);
        }
        Path dataFile = Paths.get(args[1]);
        Store store = Store.open(dataFile);
        JSONObject result = run(args);
        System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect));
        store.write(dataFile);
    }

    public static JSONObject run(String[] args) throws Exception {
        JSONObject result = new JSONObject(new LinkedHashMap<>());
        switch (args[0]) {
            case "op": {
                OperationResult operation = OperationServiceHelper.executeOperate(args[3], args[2], ids(args[4]), option(args, 5));
                result.put("successPkIds", operation.getSuccessPkIds());
                JSONArray errors = new JSONArray();
                for (OperateInfo info : operation.getAllErrorInfo()) {
                    JSONObject error = new JSONObject(new LinkedHashMap<>());
                    error.put("pk", info.getPkValue());
                    error.put("message", info.getMessage());
                    errors.add(error);
                }
                result.put("errors", errors);
                return result;
            }
            case "import": {
                JSONArray rows = JSON.parseArray(new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8));
                Map<String, Object> option = new LinkedHashMap<>();
                if (args.length > 4) {
                    option.put("importtype", args[4]);
                }
                if (args.length > 5) {
                    option.put("KeyFields", args[5]);
                }
                return ImportRunner.run(args[2], rows, option);
            }
            case "push": {
                JSONArray targets = new JSONArray();
                try {
                    DynamicObject[] bills = ConvertServiceHelper.push(args[2], ids(args[3]), option(args, 4));
                    SaveServiceHelper.save(bills);
                    for (DynamicObject bill : bills) {
                        targets.add(Store.current().raw(bill.getDynamicObjectType().getName(), bill.getPkValue()));
                    }
                } catch (RuntimeException e) {
                    result.put("error", e.getMessage());
                }
                result.put("targets", targets);
                return result;
            }
            default:
                throw new IllegalArgumentException("unknown job kind " + args[0]);
        }
    }

    private static Object[] ids(String list) {
        String[] items = list.split(",");
        Object[] ids = new Object[items.length];
        for (int i = 0; i < items.length; i++) {
            ids[i] = Long.parseLong(items[i].trim());
        }
        return ids;
    }

    private static OperateOption option(String[] args, int from) {
        OperateOption option = OperateOption.create();
        for (int i = from; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        return option;
    }
}
