/*
 * Keeps a keyed pool of MediaSource objects and a list of time-ranged, tagged entries, with every
 * read and write done while holding one shared lock object. release() releases every pooled source
 * and then empties both collections, while clear() empties only the entries and keeps the pool.
 * The getters hand back the same map and list that the other methods change.
 */
package com.talvetra.moment.mediautils;

import com.cosmos.mdlog.MDLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaSourceConfig {

    public class SourceEntry{

        public SourceEntry(String tag, long from, long to, boolean value) {
            // The boolean argument is boxed into the Boolean field, so flag is non-null for every
            // entry made here.
            name = tag; startTime = from; endTime = to; flag = value;
        }

        public String name;
        public long startTime;
        public long endTime;
        public Boolean flag;
    }

    public MediaSourceConfig(){
        entries = new ArrayList<SourceEntry>();
        sources = new HashMap<>();
    }

    public void addSource(String key, MediaSource source){
        synchronized (lock) {
            sources.put(key, source);
        }
    }

    public void addEntry(String tag, long from, long to, boolean flag){
        synchronized (lock) {
            entries.add(new SourceEntry(tag, from, to, flag));
        }
    }

    /**
     * Same as the four-argument overload, with the flag set to false.
     */
    public void addEntry(String tag, long from, long to) {
        synchronized (lock) {
            entries.add(new SourceEntry(tag, from, to, false));
        }
    }

    public Map<String, MediaSource> getSources() {
        synchronized (lock) {
            return sources;
        }
    }

    public List<SourceEntry> getEntries() {
        synchronized (lock) {
            return entries;
        }
    }

    public void clear(){
        synchronized (lock) {
            if(entries != null){
                entries.clear();
            }
        }
    }

    public void release(){
        MDLog.i("EditProcess", "MediaSourceConfig released !!!");
        synchronized (lock) {
            if(sources != null && entries != null){
                // Each source is released before the map is emptied, so no pooled source leaves
                // the pool without its release() call.
                for(MediaSource source : sources.values()){
                    source.release();
                }
                sources.clear();
            }
            if(entries != null){
                entries.clear();
            }
        }
    }

    private Map<String, MediaSource> sources;  //资源池
    private List<SourceEntry> entries;

    /**
     * Package-visible monitor that every public method here synchronizes on.
     */
    Object lock = new Object();
}
