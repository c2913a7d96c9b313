/*
 * Holds the contacts list as LiveData that survives view recreation. The LiveData is created
 * lazily, seeded with an empty list, and filled through postValue. The query thread can therefore
 * publish from the background, and only the last of several quick posts reaches the observer.
 */
package org.jalvaren.flex2;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsViewModel extends ViewModel {

    private MutableLiveData<ArrayList<HashMap<String, Object>>> list;

    private void checkList() {
        if(list == null){
            list = new MutableLiveData<>();
            ArrayList<HashMap<String, Object>> l = new ArrayList<>();
            list.postValue(l);
        }
    }
    public ContactsViewModel() {
    }

    public MutableLiveData<ArrayList<HashMap<String, Object>>> getList() {
        checkList();
        return list;
    }

    public void setList(ArrayList<HashMap<String, Object>> ll){
        checkList();
        list.postValue(ll);
    }

}
