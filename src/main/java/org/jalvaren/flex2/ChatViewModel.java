/*
 * Keeps a chat list, held as a list of key-to-value maps, in LiveData that survives configuration
 * changes, creating it lazily with an empty list.
 */
package org.jalvaren.flex2;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatViewModel extends ViewModel {

    private MutableLiveData<ArrayList<HashMap<String,Object>>> list;

    /**
     * postValue posts asynchronously, so the first getValue after creation can still return null.
     */
    private void checkList(){
        if (list == null){
            list = new MutableLiveData<>();
            ArrayList<HashMap<String, Object>> xlist = new ArrayList<>();
            list.postValue(xlist);
        }
    }

    public MutableLiveData<ArrayList<HashMap<String,Object>>> getList(){
        checkList();
        return list;
    }

    public void setList(ArrayList<HashMap<String,Object>> xlist){
        checkList();
        list.postValue(xlist);
    }

}
