// Stand-in for the host platform's API: listens before the detail of a referenced row is shown.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {

    void beforeF7ViewDetail(BeforeF7ViewDetailEvent event);
}
