/*
 * Base fragment that sends Volley requests through its own queue. Each request is tagged with the
 * fragment, so onDestroyView can cancel them all together. The HTTP method comes from
 * getRequestMethod, GET unless overridden. requestString also sends form parameters from
 * getParams. Failures show a toast; those of JSON requests are also logged through
 * onErrorResponse.
 */
package com.tordevia.core.ui.base.volley;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tordevia.core.R;
import com.tordevia.core.log.Logger;
import com.tordevia.core.ui.base.fragment.FragmentBase;
import com.tordevia.core.utils.ToastUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 标题 ：VolleyFragment类
 * 描述 ：基于Volley网络处理的基类
 */
public class FragmentVolley extends FragmentBase implements Response.ErrorListener {

    /**
     * One queue per fragment, created in onCreate and stopped in onDestroy; it is null before
     * that. Its requests are tagged with this fragment.
     */
    protected RequestQueue mQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new queue per fragment instance; Volley.newRequestQueue returns it already started.
        this.mQueue = Volley.newRequestQueue(getActivity());
    }

    protected void requestJson(String url, Response.Listener<JSONObject> l) {
        // A JSON request with no body. Its errors go to this fragment's onErrorResponse, so
        // overriding that method changes JSON error handling.
        mQueue.add(new JsonObjectRequest(getRequestMethod(), url, null, l, this).setTag(this));
        mQueue.start();
    }

    protected void requestString(String url, Response.Listener<String> l) {
        // String requests use their own error listener, which only toasts; overrides of
        // onErrorResponse do not see these failures.
        StringRequest request = new StringRequest(getRequestMethod(), url, l, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showLongToast(R.string.maybe_know_load_failed);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley reads these parameters as the request body only for methods that carry
                // one, such as POST; null sends no body.
                return FragmentVolley.this.getParams();
            }
        };
        request.setTag(this);
        mQueue.add(request);
    }

    // 子类可重写以设置不同请求方式
    protected int getRequestMethod() {
        return Request.Method.GET;
    }

    protected Map<String, String> getParams() {
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mQueue != null) {
            // Cancels only requests tagged with this fragment, so their callbacks do not reach
            // views that are being destroyed.
            mQueue.cancelAll(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mQueue != null) {
            // Stops the queue's worker threads when the fragment itself is destroyed.
            mQueue.stop();
        }
    }

    @Override
    public void startActivity(Class<?> cls) {
        // Convenience form that builds the Intent from the hosting activity and the target class.
        startActivity(new Intent(getActivity(), cls));
    }

    /**
     * 请求错误回调基础方法
     *
     * @param error 返回错误
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        ToastUtils.showLongToast(R.string.maybe_know_load_failed);
        Logger.e(error);
    }

}
