/*
 * Wraps the navigation bar view group found under a given root and offers chained setters for the
 * title, the return and close buttons and a tools area. Tools come from a ViewStub whose layout is
 * set and then inflated. An inflated ViewStub leaves the hierarchy, so make at most one addTool or
 * addTools call per bar. BlankNavigationBar supplies a bare RelativeLayout carrying the bar id and
 * ignores return and close listeners.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResUtils2;

public class NavigationBar {
  private final ViewGroup bar;

  public NavigationBar(View bar) {
    // The passed view may itself be the bar, since View.findViewById also matches the view's own
    // id; BlankNavigationBar relies on this.
    this.bar = (ViewGroup) bar.findViewById(ResUtils2.id("m4399_navigation_bar"));
  }

  private View inflateTools(int toolsRes) {
    ViewStub tools = (ViewStub) bar.findViewById(ResUtils2.id("m4399_nav_tools_container"));
    tools.setLayoutResource(toolsRes);
    return tools.inflate();
  }

  public NavigationBar addTool(int toolsRes, OnClickListener listener) {
    inflateTools(toolsRes).setOnClickListener(listener);
    return this;
  }

  public NavigationBar addTools(int toolsRes, ToolSpec... tools) {
    View toolsContainer = inflateTools(toolsRes);
    for (ToolSpec tool : tools) {
      // A spec whose id is not in the inflated tools layout is skipped.
      View tv = toolsContainer.findViewById(tool.id);
      if (null != tv) tv.setOnClickListener(tool.listener);
    }
    return this;
  }

  public NavigationBar setReturnListener(OnClickListener listener) {
    bar.findViewById(ResUtils2.id("m4399_nav_return")).setOnClickListener(listener);
    return this;
  }

  public NavigationBar setTitle(Object strOrResId) {
    TextView tvTitle = (TextView) bar.findViewById(ResUtils2.id("m4399_nav_title"));

    // An Integer is treated as a string resource id and a String as literal text; any other type,
    // null included, leaves the title unchanged.
    if (strOrResId instanceof Integer) {
      tvTitle.setText((Integer) strOrResId);
    } else if (strOrResId instanceof String) {
      tvTitle.setText(String.valueOf(strOrResId));
    }

    return this;
  }

  public NavigationBar setCloseListener(OnClickListener listener) {
    View close = bar.findViewById(ResUtils2.id("m4399_nav_close"));
    // The close button becomes visible only once a listener is set.
    close.setVisibility(View.VISIBLE);
    close.setOnClickListener(listener);
    return this;
  }

  static class BlankNavigationBar extends NavigationBar {
    public BlankNavigationBar(Context context) {
      super(createBarLayout(context));
    }

    private static ViewGroup createBarLayout(Context context) {
      ViewGroup bar = new RelativeLayout(context);
      bar.setId(ResUtils2.id("m4399_navigation_bar"));
      return bar;
    }

    /**
     * Returning this without binding keeps chained calls working on a bar that has no such
     * buttons.
     */
    @Override public NavigationBar setReturnListener(OnClickListener listener) {
      return this;
    }

    @Override public NavigationBar setCloseListener(OnClickListener listener) {
      return this;
    }
  }

  public static class ToolSpec {
    final int id;
    final OnClickListener listener;

    public ToolSpec(int id, OnClickListener listener) {
      this.id = id;
      this.listener = listener;
    }
  }
}
