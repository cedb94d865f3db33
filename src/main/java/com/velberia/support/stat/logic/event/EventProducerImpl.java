/*
 * Accepts events from any thread and hands them to EventConsumerImpl on a dedicated consumer
 * thread. produce starts that thread when none is running. Then, on a separate single-thread
 * executor, it marks the event timely if dynamic config says so, encrypts configured parameters
 * and enqueues the event. ConsumerTask drains the queue and stops after five idle minutes.
 * mRunning and LOCK make an event that arrives while the task is stopping restart consumption
 * instead of waiting in the queue.
 */
package com.velberia.support.stat.logic.event;

import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.encrypt.AESCoder;
import com.velberia.support.stat.encrypt.RSACoder;
import com.velberia.support.stat.logic.model.DynamicParam;
import com.velberia.support.stat.logic.model.EventRecord;
import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class EventProducerImpl implements EventProducer {

    /**
     * True while a ConsumerTask should keep looping; it is volatile so the task sees produce's
     * change without holding LOCK.
     */
    private volatile boolean mRunning = false;
    private ExecutorService consumerService;
    /**
     * The queue is unbounded, so put never waits.
     */
    private LinkedBlockingQueue<EventRecord> mQueue = new LinkedBlockingQueue<EventRecord>();
    private EventConsumer mConsumer = EventConsumerImpl.getInstance();
    private static final Object LOCK = new Object();
    /**
     * It has one thread, so preparation and enqueueing follow the order of the execute calls.
     */
    private ExecutorService handleNewEvents = Executors.newSingleThreadExecutor();

    private EventProducerImpl() {

    }

    public static EventProducer getInstance() {
        return InstanceHolder.sInstance;
    }

    private static final class InstanceHolder {
        private static EventProducer sInstance = new EventProducerImpl();
    }

    @Override
    public void produce(final EventRecord record) {
        synchronized (LOCK) {
            if (!mRunning) {
                mRunning = true;
                // A new executor is made only after an ending task has shut the old one down.
                // Otherwise the old task is still finishing and resubmits itself under LOCK.
                if (consumerService == null || consumerService.isShutdown()) {
                    ExecutorService service = Executors.newSingleThreadExecutor();
                    consumerService = service;
                    service.submit(new ConsumerTask(service));
                }
            }
        }
        try {
            handleNewEvents.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        checkSendTimely(record);
                        encryptParams(record);
                        mQueue.put(record);
                    } catch (Exception e) {
                        // A failure in any step drops only this event.
                        LogUtil.e(e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.e("handle new event error,e:{}", e.getMessage());
        }
    }

    private void checkSendTimely(EventRecord record) {
        // Events that are already timely stay so. When dynamic events are loaded, other events
        // take the flag from the entry of the same name.
        if (record.mSendTimely) return;
        if (!Utils.isEmpty(FrequentAgent.mEvents)) {
            DynamicParam.Event dynamicEvent = FrequentAgent.mEvents.get(record.mEventName);
            record.mSendTimely = (dynamicEvent != null && dynamicEvent.sendTimely);
        }
    }

    private void encryptParams(EventRecord record) {
        if (Utils.isEmpty(FrequentAgent.mEvents)) return;
        DynamicParam.Event dynamicEvent = FrequentAgent.mEvents.get(record.mEventName);
        Map<String, Object> originParams = record.mOriginParams;
        Set<String> encryptKeys = (dynamicEvent == null) ? null : dynamicEvent.encryptAttrs;
        if (Utils.isEmpty(encryptKeys) || Utils.isEmpty(originParams)) return;
        // Each event gets its own random 16-character AES key. Only the RSA-encrypted,
        // Base64-encoded form of that key is stored in the parameters.
        String aesKey = Utils.randomString(16);//16位AES加密密钥
        String encryptAESKey = Utils.base64Encode(RSACoder.encoderByPublicKey(aesKey.getBytes(), FrequentAgent.getRSAPubKey()));
        originParams.put("_encrypted_version", "20160113");//加密版本号
        originParams.put("_encrypted_key", encryptAESKey);//加密密钥
        StringBuilder encryptKeyBuilder = new StringBuilder(16);
        for (Map.Entry<String, Object> entry : originParams.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (Utils.isEmpty(key) || value == null || !encryptKeys.contains(key)) continue;
            encryptParam(originParams, key, value, aesKey);
            encryptKeyBuilder.append(key).append(",");
        }
        // The matched names are joined with commas and the last comma is removed: phone and name
        // give "phone,name," and then "phone,name". With no match, the key and version are still
        // set, but no field list is added.
        if (encryptKeyBuilder.length() > 1) {
            int lastIndex = encryptKeyBuilder.length();
            originParams.put("_encrypted_fields", encryptKeyBuilder.delete(lastIndex - 1, lastIndex).toString());
        }
    }

    private void encryptParam(Map<String, Object> params, String key, Object value, String aesKey) {
        // Strings are encrypted directly and lists and maps value by value; values of other types
        // are left unchanged.
        if (value instanceof String) {
            String encryptedStrVal = Utils.base64Encode(AESCoder.encoder(((String) value).getBytes(), aesKey.getBytes()));
            params.put(key, encryptedStrVal);
        } else if (value instanceof List) {
            List<Map<String, String>> originValue = (List) value;
            List<Map<String, String>> encryptedListVal = encryptList(originValue, aesKey);
            params.put(key, encryptedListVal);
        } else if (value instanceof Map) {
            Map<String, String> originValue = (Map) value;
            Map<String, String> encryptedMapVal = encryptMap(originValue, aesKey);
            params.put(key, encryptedMapVal);
        }
    }

    private List<Map<String, String>> encryptList(List<Map<String, String>> originList, String aesKey) {
        List<Map<String, String>> encryptedList = new ArrayList<Map<String, String>>();
        for (Map<String, String> itemMap : originList) {
            encryptedList.add(encryptMap(itemMap, aesKey));
        }
        return encryptedList;
    }

    private Map<String, String> encryptMap(Map<String, String> originMap, String aesKey) {
        Map<String, String> encryptedMap = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : originMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Keys stay readable. A null value throws here, and the event is dropped through the
            // catch in produce's task.
            String encryptedValue = Utils.base64Encode(AESCoder.encoder(value.getBytes(), aesKey.getBytes()));
            encryptedMap.put(key, encryptedValue);
        }
        return encryptedMap;
    }

    private class ConsumerTask implements Runnable {
        private ExecutorService mService;

        public ConsumerTask(ExecutorService service) {
            LogUtil.d("ConsumerTask running.");
            mService = service;
        }

        @Override
        public void run() {
            while (mRunning) {
                try {
                    // Waits up to five minutes; a timeout or any error ends the loop by clearing
                    // mRunning.
                    EventRecord eventItem = mQueue.poll(5, TimeUnit.MINUTES);
                    if (eventItem != null) {
                        // Consumption, storage and the send checks all run on this thread, one
                        // event at a time.
                        mConsumer.consumer(eventItem);
                    } else {
                        mRunning = false;
                    }
                } catch (Throwable e) {
                    mRunning = false;
                }
            }
            synchronized (LOCK) {
                // produce may have set mRunning again after the loop ended; keep consuming then.
                if (mRunning && mService != null) {
                    mService.submit(this);
                    return;
                }
                if (!mRunning && mService != null) {
                    LogUtil.d("ConsumerTask shutdown.");
                    // After this shutdown, the next produce finds the executor shut down and
                    // creates a new one.
                    mService.shutdown();
                }
            }
        }
    }
}
