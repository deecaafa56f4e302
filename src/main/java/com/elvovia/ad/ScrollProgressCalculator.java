package com.elvovia.ad;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import java.lang.reflect.Method;

@Deprecated
final class ScrollProgressCalculator {

    private static final String logTag = FiveAdBounce.class.getName();

    // Returned when the remaining scroll amount cannot be determined.
    private static final int REMAINING_UNKNOWN = 214748364;

    /**
     * Implementations return how many pixels of content lie below the visible area.
     */
    interface ScrollExtentStrategy {
        /**
         * @return the remaining scroll amount.
         */
        int getScrollRemaining(int visibleTop, int maxContentHeight);
    }

    final int direction;
    ScrollExtentStrategy strategy;

    /**
     * The first matching type decides the strategy. Views of any other type make this throw
     * IllegalArgumentException.
     */
    ScrollProgressCalculator(View view, int direction) {
        this.direction = direction;
        ScrollExtentStrategy strategy;
        if (view instanceof WebView) {
            strategy = new WebViewStrategy((WebView)view);
        } else if (view instanceof ScrollView) {
            strategy = new ViewGroupStrategy((ViewGroup)view);
        } else if (view instanceof android.widget.AbsListView) {
            strategy = new ListViewStrategy((AbsListView)view);
        } else if (isRecyclerView(view)) {
            strategy = new RecyclerViewStrategy(view);
        } else if (isNestedScrollView(view)) {
            strategy = new ViewGroupStrategy((ViewGroup)view);
        } else if (isScrollingView(view)) {
            strategy = new ScrollingViewStrategy(view);
        } else {
            throw new IllegalArgumentException("Unsupported target View.");
        }
        this.strategy = strategy;
    }

    static final class WebViewStrategy implements ScrollExtentStrategy {

        final WebView webView;

        WebViewStrategy(WebView webView) {
            this.webView = webView;
        }

        @Override
        public final int getScrollRemaining(int visibleTop, int maxContentHeight) {
            // Content height is scaled to pixels and capped at maxContentHeight. For example, content
            // 1000 at scale 2 gives 2000, and with top 300 and height 800 the result is 900.
            return Math.min(
                    maxContentHeight, (int)(this.webView.getContentHeight() * ViewUtils.getScale(this.webView))) - visibleTop - this.webView.getHeight();
        }
    }

    static final class ListViewStrategy implements ScrollExtentStrategy {

        final AbsListView listView;

        ListViewStrategy(AbsListView listView) {
            this.listView = listView;
        }

        @Override
        public final int getScrollRemaining(int visibleTop, int maxContentHeight) {
            // With no children getChildAt(-1) returns null, so an empty list reports unknown.
            View lastChild = this.listView.getChildAt(this.listView.getChildCount() - 1);
            ListAdapter adapter = this.listView.getAdapter();
            if (null == lastChild || null == adapter) {
                return REMAINING_UNKNOWN;
            }
            // Example: list height 1000 and last child top 900, height 300. The visible part is
            // 100, leaving 200 below.
            if (REMAINING_UNKNOWN <= maxContentHeight) {
                // visible part of the last child
                int visiblePart = this.listView.getHeight() - lastChild.getTop();
                // part of the last child below the list bottom
                int remaining = lastChild.getHeight() - visiblePart;
                // A remainder is only meaningful when the last child is the adapter's final item.
                if (this.listView.getPositionForView(lastChild) < adapter.getCount() - 1) {
                    // the last child is not the last item of the adapter
                    return REMAINING_UNKNOWN;
                }
                return remaining;
            } else {
                return maxContentHeight - visibleTop - this.listView.getHeight();
            }
        }
    }

    static final class RecyclerViewStrategy implements ScrollExtentStrategy {

        final View view;

        RecyclerViewStrategy(View view) {
            this.view = view;
        }

        @Override
        public final int getScrollRemaining(int visibleTop, int maxContentHeight) {
            try {

                // This mirrors the list strategy through reflection. Any reflection failure
                // reports unknown.
                View lastChild = (View)scrollClasses.getChildAtMethod.invoke(
                        this.view, (int)scrollClasses.getChildCountMethod.invoke(this.view) - 1);
                Object adapter = scrollClasses.getAdapterMethod.invoke(this.view);
                if (null == lastChild || null == adapter) {
                    return REMAINING_UNKNOWN;
                }
                if (REMAINING_UNKNOWN <= maxContentHeight) {
                    // visible part of the last child
                    int visiblePart = (int)scrollClasses.getHeightMethod.invoke(this.view) - lastChild.getTop();
                    // part of the last child below the view bottom
                    int remaining = lastChild.getHeight() - visiblePart;
                    if ((int)scrollClasses.getChildPositionMethod.invoke(this.view, lastChild) <
                            (int)scrollClasses.adapterClass.getItemCountMethod.invoke(adapter) - 1) {
                        // the last child is not the last item of the adapter
                        return REMAINING_UNKNOWN;
                    }
                    return remaining;
                } else {
                    return maxContentHeight - visibleTop - (int)scrollClasses.getHeightMethod.invoke(this.view);
                }
            } catch (Throwable t) {
                return REMAINING_UNKNOWN;
            }
        }
    }

    static final class ViewGroupStrategy implements ScrollExtentStrategy {

        final ViewGroup group;

        ViewGroupStrategy(ViewGroup group) {
            this.group = group;
        }

        @Override
        public final int getScrollRemaining(int visibleTop, int maxContentHeight) {
            // The calculation assumes a single content child, as ScrollView and NestedScrollView
            // hold.
            if (this.group.getChildCount() != 1) {
                return REMAINING_UNKNOWN;
            }
            return Math.min(maxContentHeight, this.group.getChildAt(0).getHeight()) - visibleTop - this.group.getHeight();
        }
    }

    static final class ScrollingViewStrategy implements ScrollExtentStrategy {

        final View view;

        ScrollingViewStrategy(View view) {
            this.view = view;
        }

        @Override
        public final int getScrollRemaining(int visibleTop, int maxContentHeight) {
            try {
                int visibleExtent = (int)scrollingViewClasses.computeVerticalScrollExtentMethod.invoke(this.view);
                int offset = (int)scrollingViewClasses.computeVerticalScrollOffsetMethod.invoke(this.view);
                int range = Math.min(
                        maxContentHeight, (int)scrollingViewClasses.computeVerticalScrollRangeMethod.invoke(this.view));
                // Example: range 5000, offset 3000, extent 1200 gives 800 pixels remaining.
                return range - offset - visibleExtent;
            } catch (Throwable t) {
                return REMAINING_UNKNOWN;
            }
        }
    }

    /**
     * These caches stay null while a lookup fails, so the lookup is attempted again on every later
     * check.
     */
    private static RecyclerViewClass scrollClasses = null;
    private static ScrollingViewClass scrollingViewClasses = null;
    private static NestedScrollViewClass nestedScrollViewClasses = null;

    static final class RecyclerViewClass {
        final Class<?> type;
        final Method getChildAtMethod;
        final Method getChildCountMethod;
        final Method getAdapterMethod;
        final Method getHeightMethod;
        final Method getChildPositionMethod;
        final RecyclerAdapterClass adapterClass;
        static final class RecyclerAdapterClass {
            final Class<?> type;
            final Method getItemCountMethod;
            RecyclerAdapterClass() throws ClassNotFoundException, NoSuchMethodException {
                this.type = Class.forName("android.support.v7.widget.RecyclerView$Adapter");
                this.getItemCountMethod = this.type.getMethod("getItemCount");
            }
        }
        RecyclerViewClass(RecyclerAdapterClass adapterClass) throws ClassNotFoundException, NoSuchMethodException {
            this.type = Class.forName("android.support.v7.widget.RecyclerView");
            this.getChildAtMethod = this.type.getMethod("getChildAt", int.class);
            this.getChildCountMethod = this.type.getMethod("getChildCount");
            this.getAdapterMethod = this.type.getMethod("getAdapter");
            this.getHeightMethod = this.type.getMethod("getHeight");
            this.getChildPositionMethod = this.type.getMethod("getChildPosition", View.class);
            this.adapterClass = adapterClass;
        }
    }

    /**
     * This method checks, at runtime, whether android.support.v7.widget.RecyclerView
     * is available and the given view is one.
     *
     * @param view the View instance this class will
     * compute the scroll remaining amount for.
     * @return true if the view is an instance of
     * android.support.v7.widget.RecyclerView.
     */
    private static boolean isRecyclerView(View view) {
        if (null == scrollClasses) {
            // RecyclerView is looked up by name because it may be missing at runtime.
            try {
                // A missing class or method throws here, and the view is then treated as not a
                // RecyclerView.
                scrollClasses = new RecyclerViewClass(new RecyclerViewClass.RecyclerAdapterClass());
            } catch (Throwable t) {
                return false;
            }
        }
        return null != scrollClasses.type ? scrollClasses.type.isAssignableFrom(view.getClass()) : false;
    }

    static final class NestedScrollViewClass {
        final Class<?> type;
        NestedScrollViewClass() throws ClassNotFoundException, NoSuchMethodException {
            this.type = Class.forName("android.support.v4.widget.NestedScrollView");
        }
    }

    /**
     * This method checks, at runtime, whether android.support.v4.widget.NestedScrollView
     * is available and the given view is one.
     *
     * @param view the View instance this class will
     * compute the scroll remaining amount for.
     * @return true if the view is an instance of
     * android.support.v4.widget.NestedScrollView.
     */
    private static boolean isNestedScrollView(View view) {
        if (null == nestedScrollViewClasses) {
            // NestedScrollView is looked up by name because it may be missing at runtime.
            try {
                nestedScrollViewClasses = new NestedScrollViewClass();
            } catch (Throwable t) {
                return false;
            }
        }
        return null != nestedScrollViewClasses.type ? nestedScrollViewClasses.type.isAssignableFrom(view.getClass()) : false;
    }

    static final class ScrollingViewClass {
        final Class<?> type;
        final Method computeVerticalScrollExtentMethod;
        final Method computeVerticalScrollOffsetMethod;
        final Method computeVerticalScrollRangeMethod;
        ScrollingViewClass() throws ClassNotFoundException, NoSuchMethodException {
            this.type = Class.forName("android.support.v4.view.ScrollingView");
            this.computeVerticalScrollExtentMethod = this.type.getMethod("computeVerticalScrollExtent");
            this.computeVerticalScrollOffsetMethod = this.type.getMethod("computeVerticalScrollOffset");
            this.computeVerticalScrollRangeMethod = this.type.getMethod("computeVerticalScrollRange");
        }
    }

    /**
     * This method checks, at runtime, whether android.support.v4.view.ScrollingView
     * is available and the given view implements it.
     *
     * @param view the View instance this class will
     * compute the scroll remaining amount for.
     * @return true if the view implements
     * android.support.v4.view.ScrollingView.
     */
    private static boolean isScrollingView(View view) {
        if (null == scrollingViewClasses) {
            // ScrollingView is looked up by name because it may be missing at runtime.
            try {
                scrollingViewClasses = new ScrollingViewClass();
            } catch (Throwable t) {
                return false;
            }
        }
        return null != scrollingViewClasses.type ? scrollingViewClasses.type.isAssignableFrom(view.getClass()) : false;
    }
}
