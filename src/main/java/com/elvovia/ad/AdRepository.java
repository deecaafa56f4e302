/*
 * Declares how ad options, ads, ad sets and the present time are stored and read back. Most writes
 * return an AsyncResult, reads return a ValueFuture, and savePresentTime and removeAd return
 * nothing to wait on.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.AdSetMetadata;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.util.AsyncResult;
import com.elvovia.ad.internal.util.KeyValuePair;
import com.elvovia.ad.internal.util.ValueFuture;

import java.util.List;

interface AdRepository {

    AsyncResult createFolders();

    AsyncResult saveOptions(@NonNull AdOptions adOptions);

    AsyncResult saveAd(Ad ad);

    AsyncResult saveAdSet(AdSetMetadata adSet, long time);

    void savePresentTime(long presentTime);

    AsyncResult deleteUnfinishedWrites();

    void removeAd(Ad ad);

    ValueFuture<String> loadOptions();

    ValueFuture<List<Ad>> getAdList();

    ValueFuture<KeyValuePair<Long, AdSetMetadata> > loadAdSet();

}
