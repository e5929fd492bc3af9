/*
 * A view together with its running animation and one waiting to start.
 */
package widget;

import android.view.View;

public final class ViewHolderState {
    public View view;
    public AnimTask currentAnim;
    public AnimTask pendingAnim;
}
