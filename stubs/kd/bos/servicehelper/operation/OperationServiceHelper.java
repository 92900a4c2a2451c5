// Stand-in for the host platform's operation service: runs the plug-in registered as operation.<entity>.<opkey>
// (onPreparePropertys, then beginOperationTransaction in a transaction), then saves the data entities.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.host.Settings;

/**
 * The option argument is ignored, and no validators or other operation plug-in events run, unlike
 * the platform's operation service.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, Object option) {
        OperationResult result = new OperationResult();
        String cls = Settings.get("operation." + entity + "." + opKey);
        try (TXHandle tx = TX.required()) {
            try {
                if (cls != null) {
                    AbstractOperationServicePlugIn plugIn =
                            (AbstractOperationServicePlugIn) Class.forName(cls).getDeclaredConstructor().newInstance();
                    plugIn.onPreparePropertys(new PreparePropertysEventArgs());
                    plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(objs));
                }
                for (Object id : SaveServiceHelper.save(objs)) {
                    result.getSuccessPkIds().add(id);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } catch (RuntimeException e) {
                tx.markRollback();
                result.setSuccess(false);
                result.getMessages().add(e.getMessage());
                result.getSuccessPkIds().clear();
            }
        }
        return result;
    }
}
