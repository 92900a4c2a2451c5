// Stand-in for the host platform's form view.
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {
    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer millis);

    <T extends Control> T getControl(String key);
}
