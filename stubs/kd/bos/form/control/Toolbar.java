// Stand-in for the host platform's toolbar control: keeps the listeners the plug-in adds.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    public final List<UploadListener> uploadListeners = new ArrayList<>();
    public final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener l) {
        uploadListeners.add(l);
    }

    public void addItemClickListener(ItemClickListener l) {
        itemClickListeners.add(l);
    }
}
