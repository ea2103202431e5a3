// Stand-in for the PickImage library's IPickResult: implemented by an activity that wants the
// picked image; see README.
package com.vansuita.pickimage.listeners;

import com.vansuita.pickimage.bean.PickResult;

public interface IPickResult {

    void onPickResult(PickResult result);
}
