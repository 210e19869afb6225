// Stand-in for the host platform's API: listens to row clicks of a grid; no caller here needs a member.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
