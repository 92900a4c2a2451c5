// Host stand-in internals: the form/list view given to a plug-in; records notifications; holds the model values.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.list.IListView;

public class View implements IListView {
    public final List<String> notifications = new ArrayList<>();
    public final Map<String, Toolbar> controls = new LinkedHashMap<>();
    public final Set<String> clickKeys = new LinkedHashSet<>();
    public Object[] selected = new Object[0];
    /** Values the form starts with, and values the plug-in set. */
    public final Map<String, Object> values = new LinkedHashMap<>();
    public final Map<String, Object> valuesSet = new LinkedHashMap<>();
    public final IDataModel model = new IDataModel() {
        @Override
        public Object getValue(String key) {
            return values.get(key);
        }

        @Override
        public void setValue(String key, Object value) {
            values.put(key, value);
            valuesSet.put(key, value);
        }
    };

    @Override
    public void showErrorNotification(String msg) {
        notifications.add("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        notifications.add("success: " + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        notifications.add("tip: " + msg);
    }

    @Override
    public void showTipNotification(String msg, Integer millis) {
        // The display time is ignored in this stub, which only records the message as a tip; the
        // platform's view uses it as how long the tip stays shown.
        notifications.add("tip: " + msg);
    }

    /** Every control key gets a control that can take toolbar listeners. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, Toolbar::new);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selected);
    }
}
