/*
 * Lets a ComposeEngine panel reach its host view, ask for a new size and detach itself.
 */
package com.baidu.input.ime;

import android.view.View;

/**
 * A view that shows a ComposeEngine panel: the panel draws into it, asks it to resize and leaves
 * it when dismissed.
 */
public interface DrawerHost {

    View getView();

    void removeDrawer(ComposeEngine drawer);

    void updateSize(ComposeEngine drawer);
}
