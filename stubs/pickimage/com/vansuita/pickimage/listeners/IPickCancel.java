// Stand-in for the PickImage library's IPickCancel: told when the user leaves the picker without
// an image; see README.
package com.vansuita.pickimage.listeners;

public interface IPickCancel {

    void onCancelClick();
}
