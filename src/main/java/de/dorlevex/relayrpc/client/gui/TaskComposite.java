/*
 * Runs an asynchronous task for a widget and mirrors its lifecycle in a shared ProgressController.
 * display() kills whatever the controller is running, asks the subclass for the result callback
 * via createCallback(), and hands execute() a RelayCallback wrapper. The wrapper reports init,
 * progress, finish and interruption to the controller and then forwards success or failure to the
 * subclass callback. Detaching the widget removes the controller's widget and kills the task.
 */
package de.dorlevex.relayrpc.client.gui;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Composite;

import de.dorlevex.relayrpc.client.RelayServiceProxy;
import de.dorlevex.relayrpc.client.callback.RelayCallback;
import de.dorlevex.relayrpc.client.notifier.Notifyer;
import de.dorlevex.relayrpc.client.notifier.ProgressController;

public abstract class TaskComposite extends Composite {

    /**
     * Held for the composite's lifetime; display(), stop() and onDetach() all act on it.
     */
    private ProgressController progressController;

    public TaskComposite(ProgressController progressController) {
        this.progressController = progressController;
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        progressController.removeFromParent();
        stop();
    }

    public void display() {
        // Kills any running task before a new one starts, so only the newest task reports to the
        // controller.
        stop();
        final AsyncCallback<Object> callback = (AsyncCallback<Object>) createCallback();
        // A null callback from the subclass means nothing is executed, and the controller stays
        // idle after the kill above.
        if (callback == null) {
            return;
        }
        RelayCallback<?> progressCallback = new RelayCallback<Object>() {
            // Set in onInit; until then it keeps Java's default of 0.
            private int requestId;

            @Override
            public void onSuccess(Object result) {
                progressController.taskFinished(requestId);
                // On success the task is marked finished and its progress is set to 1.0 before the
                // subclass sees the result.
                progressController.taskProgressChanged(requestId, 1d);
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable caught) {
                progressController.taskFinished(requestId);
                callback.onFailure(caught);
            }

            @Override
            public void onInit(RelayServiceProxy proxy, int id) {
                this.requestId = id;
                progressController.attachTask(proxy, id);
            }

            @Override
            public void onProgress(double progress) {
                progressController.taskProgressChanged(requestId, progress);
                taskProgressChanges(progress);
            }

            @Override
            public void onInterrupt() {
                progressController.taskFinished(requestId);
            }
        };

        execute(progressCallback);
    }

    public void stop() {
        progressController.kill();
    }

    protected void taskProgressChanges(double progress) {}

    protected abstract void execute(AsyncCallback<?> cb);

    protected abstract AsyncCallback<?> createCallback();

    protected void showError(Throwable e) {
        Notifyer.show(e);
    }

}
