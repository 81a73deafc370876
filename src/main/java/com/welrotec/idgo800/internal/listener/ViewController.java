package com.welrotec.idgo800.internal.listener;

/**
 * The keypad's input fields as the key grid drives them (field 0 = PIN, 1 = confirmation).
 */
public interface ViewController {
    void select(int id);

    void moveTo(int id, int key);

    void clear();

    int getCount(int id);
}
