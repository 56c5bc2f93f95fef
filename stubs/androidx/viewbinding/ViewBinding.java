// Stand-in for androidx.viewbinding (not served by Maven Central): the members the generated
// bindings in com.cynelin.android.databinding call.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A class that holds the views of one layout. */
public interface ViewBinding {
    /** The outermost view of the bound layout. */
    @NonNull
    View getRoot();
}
