// Stand-in for the spinnerwheel widget's scroll listener (antistatic.spinnerwheel), which no registry
// serves. The first commit names it only by a shrunk name, and the published widget has no listener
// of this shape, so it is named by its use. AbstractWheelAdapter calls it when the user scrolls the
// wheel that shows the adapter to another item.
package antistatic.spinnerwheel;

public interface WheelScrollListener {

    void onScrollChanged();
}
