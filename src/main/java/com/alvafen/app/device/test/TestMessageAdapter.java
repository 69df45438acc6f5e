/*
 * Backs the test message list with an in-memory list that keeps the newest message first. getView
 * reuses row views where it can, otherwise builds a TestMessageItemView_, and binds the message at
 * that position.
 */
package com.alvafen.app.device.test;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class TestMessageAdapter extends BaseAdapter {
    @RootContext
    Context context;
    List<TestMessage> messages = Lists.newArrayList();

    public void addMessage(TestMessage message) {
        // Inserting at index 0 puts the newest message at the top; the adapter does not call
        // notifyDataSetChanged itself.
        messages.add(0, message);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TestMessageItemView view;

        // A null convertView means there is no recycled row, so a new one is built from the
        // injected context.
        if (convertView == null) {
            view = TestMessageItemView_.build(context);

        } else {
            view = (TestMessageItemView) convertView;
        }

        TestMessage message = getItem(position);
        view.bind(message);

        return view;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public TestMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so every existing id shifts by one whenever addMessage
        // inserts at the front.
        return position;
    }
}
