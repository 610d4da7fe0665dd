/*
 * Keeps bank accounts' netbank multi-value lists in step with the online-banking agreements being
 * saved. Before the transaction, it loads the stored versions of the agreements and every account
 * referenced by either an incoming or a stored agreement. An agreement whose account changed is
 * removed from the old account's list and added to the new one. A new agreement is only added. All
 * loaded accounts are then saved together, whether they changed or not.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 网银协议保存操作插件：同步内部账户的网银协议
 * 
 */
public class NetBankAcctSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Item property that holds the agreement inside each row of an account's netbank collection.
     */
    public static final String FBASEDATAID = "fbasedataid";// 对应“bd_netbankacct”字段
    public static final String NETBANK = "netbank";// 对应“bd_accountbanks”字段
    /**
     * The agreement's own reference to its bank account.
     */
    public static final String BANKACCT = "bankacct";//self

	/**
	 * 事物开启前
	 * 
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> opNetBankAcctIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // 数据库中已有的网银协议
        DynamicObject[] netBankAcctsFromDB = BusinessDataServiceHelper.load(opNetBankAcctIds.toArray(), EntityMetadataCache.getDataEntityType("bd_netbankacct"));
        HashMap<Object, DynamicObject> netBankAcctsFromDBMap = Arrays.stream(netBankAcctsFromDB).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));
        // 网银协议关联的内部账号获取
        List<Object> SelectBankacctIds = Stream.concat(Arrays.stream(dataEntities), Arrays.stream(netBankAcctsFromDB))
                .map(v -> v.getDynamicObject(BANKACCT).getPkValue()).collect(Collectors.toList());
        DynamicObject[] SelectBankaccts = BusinessDataServiceHelper.load(SelectBankacctIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountbanks"));
        // The map keeps one object per account key, so when several agreements touch one account
        // their changes land on the same object and are saved once.
        HashMap<Object, DynamicObject> SelectBankacctsMap = Arrays.stream(SelectBankaccts).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));
        List<DynamicObject> waiteSaveBankAccts = new ArrayList<>(SelectBankacctsMap.entrySet().size());
        for (DynamicObject netBankAcct : dataEntities) {
            Long netBankAcctId = netBankAcct.getLong("id");
            Object selectBankAcctId = netBankAcct.getDynamicObject(BANKACCT).getPkValue();
            DynamicObject selectBankAcct = SelectBankacctsMap.get(selectBankAcctId);
            // No stored row means a new agreement, which is only added to its chosen account.
            DynamicObject netBankAcctFromDB = netBankAcctsFromDBMap.getOrDefault(netBankAcctId, null);
            if (null != netBankAcctFromDB) {
                // 选中的账户，账户引用是否进行修改了
                Object BankAcctIdFromDB = netBankAcctFromDB.getDynamicObject(BANKACCT).getPkValue();
                // When the account is unchanged, both accounts' lists are left as they are.
                if (!BankAcctIdFromDB.equals(selectBankAcctId)) {
                    // The old account is in the map because the accounts of stored agreements were
                    // loaded too.
                    DynamicObject BankAcctFromDB = SelectBankacctsMap.get(BankAcctIdFromDB);
                    DynamicObjectCollection netbankFromDB = BankAcctFromDB.getDynamicObjectCollection(NETBANK);
                    // Drops from the old account every row whose agreement id equals this
                    // agreement's id.
                    netbankFromDB.removeIf(v -> v.getDynamicObject(FBASEDATAID).getLong("id") == netBankAcctId);
                    BankAcctFromDB.set(NETBANK, netbankFromDB);
                    // 将本网银协议加入本次选中账户的关联网银协议
                    setMultiNetBankAcct(selectBankAcct, netBankAcct);
                }
            } else {
                // 将本网银协议加入本次选中账户的关联网银协议
                setMultiNetBankAcct(selectBankAcct, netBankAcct);
            }
        }
        // 保存变更网银协议的内部账户以及本次操作的网银协议 (the map holds each account once, the
        // accounts the agreements left included)
        for (Map.Entry<Object, DynamicObject> entry : SelectBankacctsMap.entrySet()) {
            waiteSaveBankAccts.add(entry.getValue());
        }
        SaveServiceHelper.save(waiteSaveBankAccts.toArray(new DynamicObject[waiteSaveBankAccts.size()]));
    }


    /**
     * Builds a fresh collection for the multi-value property propName of entity from the given
     * objects, skipping nulls. Each row sets both the fbasedataid reference and the fbasedataid_id
     * key. Callers set the result in place of the old collection rather than appending to it.
     */
    private static DynamicObjectCollection generateMultiPropValue(DynamicObject entity, String propName, DynamicObject... objs) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity.getDataEntityType().getName());
        DynamicCollectionProperty collectionProp = (DynamicCollectionProperty) entityType.getProperty(propName);
        DynamicObjectCollection collection = new DynamicObjectCollection(collectionProp.getDynamicCollectionItemPropertyType(), entity);
        for (DynamicObject obj : objs) {
            if (null != obj) {
                DynamicObject newObj = new DynamicObject(collectionProp.getDynamicCollectionItemPropertyType());
                newObj.set(FBASEDATAID, obj);
                newObj.set(FBASEDATAID + "_id", obj.getPkValue());
                collection.add(newObj);
            }
        }
        return collection;
    }



    /**
     * Rebuilds bankAcct's netbank list with the added agreement first, then the freshly loaded
     * existing agreements, then any existing ones that load did not return. Example: the list
     * holds agreements 5 and 7, only 5 loads, and adding 9 gives the order 9, 5, 7.
     */
    private void setMultiNetBankAcct(DynamicObject bankAcct, DynamicObject addNetBank) {
        DynamicObjectCollection netBankCollection = bankAcct.getDynamicObjectCollection(NETBANK);
        List<DynamicObject> netBanks = new ArrayList<>(10);
        netBanks.add(addNetBank);
        if (CollectionUtils.isNotEmpty(netBankCollection)) {
            List<Long> netBankIds = new ArrayList<>(netBankCollection.size());
            netBankCollection.stream().forEach(v -> netBankIds.add(v.getDynamicObject(FBASEDATAID).getLong("id")));
            DynamicObject[] oldnetBanks = BusinessDataServiceHelper.load(netBankIds.toArray(), EntityMetadataCache.getDataEntityType("bd_netbankacct"));
            netBanks.addAll(Arrays.asList(oldnetBanks));
            // Rows whose agreement was not returned by load keep their existing reference instead
            // of being dropped from the list.
            List<Long> loadedIds = Arrays.stream(oldnetBanks).map(v -> v.getLong("id")).collect(Collectors.toList());
            netBankCollection.stream().map(v -> v.getDynamicObject(FBASEDATAID))
                    .filter(v -> !loadedIds.contains(v.getLong("id"))).forEach(netBanks::add);
        }
        bankAcct.set(NETBANK, generateMultiPropValue(bankAcct, NETBANK, netBanks.toArray(new DynamicObject[netBanks.size()])));
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // bankacct must be loaded on the agreements because the changed-account check and the
        // account lookup both read it.
        fieldKeys.add("bankacct");
    }
}
