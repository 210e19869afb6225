// Stand-in for the host platform's API: raised when the user clicks search on the filter panel.
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
}
