// Host stand-in: the host's part in one class. Loads a JSON data file into the store, makes one call the way the host
// would, prints what came back, and writes the store back to the file.
package kd.bos.host;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Runner {
    private static final String USAGE = "usage: Runner <data.json> api <service class> <request.json> | form <plug-in class> <values.json> <control key>"
            + " | list <plug-in class> upload <file> | list <plug-in class> item <item key> [ids...] | op <entity> <operation key> <ids...>";

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println(USAGE);
            System.exit(2);
        }
        String[] command = new String[args.length - 1];
        System.arraycopy(args, 1, command, 0, command.length);
        System.out.print(run(args[0], command));
        System.out.flush();
    }

    /** Does what main does and returns what it printed. */
    public static synchronized String run(String dataFile, String... command) throws Exception {
        File file = new File(dataFile);
        Set<String> entities = load(file);
        StringBuilder out = new StringBuilder();
        try {
            call(command, out);
        } catch (InvocationTargetException e) {
            out.append("exception: ").append(e.getCause()).append('\n');
        } catch (RuntimeException e) {
            out.append("exception: ").append(e).append('\n');
        }
        save(file, entities);
        return out.toString();
    }

    private static void call(String[] c, StringBuilder out) throws Exception {
        switch (c[0]) {
            case "api": {
                Object service = Class.forName(c[1]).getDeclaredConstructor().newInstance();
                Class<?> requestClass = Class.forName("kd.imc.sim.common.vo.openapi.RequestVo");
                Object request = JSON.parseObject(read(new File(c[2])), requestClass);
                Method m = service.getClass().getMethod("processer", requestClass);
                out.append(JSON.toJSONString(m.invoke(service, request), SerializerFeature.WriteMapNullValue)).append('\n');
                return;
            }
            case "form": {
                View view = new View();
                view.values.putAll(JSON.parseObject(read(new File(c[2])), Feature.OrderedField));
                AbstractFormPlugin plugIn = plugIn(c[1], view);
                if (!view.clickKeys.contains(c[3])) {
                    out.append("control ").append(c[3]).append(" has no click listener\n");
                } else {
                    try {
                        plugIn.click(new EventObject(view.getControl(c[3])));
                    } catch (KDBizException e) {
                        view.showErrorNotification(e.getMessage());
                    }
                }
                print(view, out);
                return;
            }
            case "list": {
                View view = new View();
                if (c[2].equals("item")) {
                    Object[] ids = new Object[c.length - 4];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = Long.parseLong(c[i + 4]);
                    }
                    view.selected = ids;
                }
                plugIn(c[1], view);
                // Every toolbar in the view's controls gets the event, and each listener receives
                // the same item key or file name; on the platform only the toolbar whose item was
                // clicked, or which received the upload, raises it.
                for (Toolbar t : new java.util.ArrayList<>(view.controls.values())) {
                    if (c[2].equals("upload")) {
                        File from = new File(c[3]);
                        File to = FileService.file(from.getName());
                        to.getParentFile().mkdirs();
                        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        for (UploadListener l : t.uploadListeners) {
                            l.afterUpload(new UploadEvent(t, new Object[] {from.getName()}));
                        }
                    } else {
                        for (ItemClickListener l : t.itemClickListeners) {
                            l.itemClick(new ItemClickEvent(t, c[3]));
                        }
                    }
                }
                print(view, out);
                return;
            }
            case "op": {
                Object[] ids = new Object[c.length - 3];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = Long.parseLong(c[i + 3]);
                }
                DynamicObject[] objs = BusinessDataServiceHelper.load(ids, Meta.type(c[1]));
                OperationResult r = OperationServiceHelper.executeOperate(c[2], c[1], objs, null);
                out.append(r.isSuccess() ? "success" : "failed: " + r.getMessage()).append('\n');
                return;
            }
            default:
                throw new IllegalArgumentException(USAGE);
        }
    }

    private static AbstractFormPlugin plugIn(String cls, View view) throws Exception {
        AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
        p.setView(view);
        // Only registerListener runs before an event is fired. The platform's form lifecycle also
        // raises events such as afterCreateNewData for a new form, and this runner never calls
        // them.
        p.registerListener(new EventObject(view));
        return p;
    }

    private static void print(View view, StringBuilder out) {
        for (String n : view.notifications) {
            out.append(n).append('\n');
        }
        for (Map.Entry<String, Object> v : view.valuesSet.entrySet()) {
            out.append("value ").append(v.getKey()).append(" = ").append(JSON.toJSONString(v.getValue())).append('\n');
        }
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static Set<String> load(File file) throws Exception {
        Store.clear();
        Set<String> entities = new HashSet<>();
        java.util.List<DynamicObject> records = new java.util.ArrayList<>();
        JSONObject data = file.exists() ? JSON.parseObject(read(file), Feature.OrderedField) : new JSONObject();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getKey().startsWith("$")) {
                Store.state(e.getKey().substring(1)).putAll((JSONObject) e.getValue());
                continue;
            }
            entities.add(e.getKey());
            for (Object rec : (JSONArray) e.getValue()) {
                records.add(record(Meta.type(e.getKey()), (JSONObject) rec));
            }
        }
        for (DynamicObject d : records) {
            Store.write(d); // after all ids were seen, so generated ids don't meet given ones
        }
        return entities;
    }

    private static DynamicObject record(DynamicObjectType type, JSONObject json) {
        DynamicObject d = new DynamicObject(type);
        for (Map.Entry<String, Object> f : json.entrySet()) {
            if (f.getKey().equals("id")) {
                Store.seen(json.getLongValue("id"));
                d.set("id", f.getValue());
            } else if (f.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = d.getDynamicObjectCollection(f.getKey());
                for (Object row : (JSONArray) f.getValue()) {
                    rows.add(record(type.prop(f.getKey()).entryType, (JSONObject) row));
                }
            } else {
                d.set(f.getKey(), f.getValue());
            }
        }
        return d;
    }

    private static void save(File file, Set<String> entities) throws Exception {
        JSONObject data = new JSONObject(true);
        for (Map.Entry<String, java.util.TreeMap<Long, DynamicObject>> e : Store.data().entrySet()) {
            if (!e.getValue().isEmpty() || entities.contains(e.getKey())) {
                JSONArray recs = new JSONArray();
                for (DynamicObject d : e.getValue().values()) {
                    recs.add(json(d));
                }
                data.put(e.getKey(), recs);
            }
        }
        for (Map.Entry<String, JSONObject> s : Store.states().entrySet()) {
            data.put("$" + s.getKey(), s.getValue());
        }
        Files.write(file.toPath(), JSON.toJSONString(data, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject json(DynamicObject d) {
        JSONObject j = new JSONObject(true);
        j.put("id", d.getPkValue());
        for (IDataEntityProperty p : d.getDataEntityType().getProperties()) {
            Object v = d.raw(p.getName());
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(json(r));
                }
                v = rows;
            } else if (v instanceof java.util.Date) {
                v = Values.format((java.util.Date) v);
            }
            if (v != null) {
                j.put(p.getName(), v);
            }
        }
        return j;
    }
}
