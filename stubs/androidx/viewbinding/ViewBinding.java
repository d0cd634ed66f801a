// Stand-in for androidx.databinding:viewbinding, which the registry does not serve here: only the
// member that the image cropper's classes call.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
