// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);
    Object getValue(String name, int row);
    void setValue(String name, Object value);
    void setValue(String name, Object value, int row);
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntry);
    MainEntityType getDataEntityType();
    DynamicObjectCollection getEntryEntity(String entryKey);
    DynamicObject[] getEntryEntity(String entryKey, int start, int count);
    DynamicObject getEntryRowEntity(String entryKey, int row);
    int getEntryRowCount(String entryKey);
    int createNewEntryRow(String entryKey);
    int createNewEntryRow(String entryKey, DynamicObject row);
    int createNewEntryRow(String entryKey, int index, DynamicObject row);
    void deleteEntryRow(String entryKey, int row);
    void deleteEntryData(String entryKey);
    int getEntryCurrentRowIndex(String entryKey);
    void setEntryCurrentRowIndex(String entryKey, int row);
    void updateEntryCache(DynamicObjectCollection rows);
    void createNewData();
    void beginInit();
    void endInit();
}
