/*
 * Holds the wallet list rows and summary text as LiveData, each created on first use with an empty
 * value. Every write uses postValue, so the fragment's worker thread can call the setters
 * directly; values posted in quick succession may be merged, leaving only the last one.
 */
package org.jalvaren.flex2;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class WalletViewModel extends ViewModel {

    private MutableLiveData<String> info;
    private MutableLiveData<ArrayList<HashMap<String, Object>>> list;

    /**
     * Seeds an empty list so observers start with no rows; the seed is posted, so it arrives on a
     * later main-thread turn.
     */
    private void checkList() {
        if (list==null) {
            list = new MutableLiveData<>();
            ArrayList<HashMap<String, Object>> array = new ArrayList<>();
            list.postValue(array);
        }
    }
    public MutableLiveData<ArrayList<HashMap<String, Object>>> getList() {
        checkList();
        return list;
    }
    public void setList(ArrayList<HashMap<String, Object>> array) {
        checkList();
        list.postValue(array);
    }

    private void checkInfo() {
        if (info==null) {
            info = new MutableLiveData<>();
            info.postValue("");
        }
    }
    public MutableLiveData<String> getInfo() {
        checkInfo();
        return info;
    }
    public void setInfo(String s) {
        checkInfo();
        info.postValue(s);
    }
}
