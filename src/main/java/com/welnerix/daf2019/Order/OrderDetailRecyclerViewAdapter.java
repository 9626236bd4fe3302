package com.welnerix.daf2019.Order;

/** The type of OrderDetail's orderDetailRecyclerViewAdapter field, which nothing assigns or uses. */
class OrderDetailRecyclerViewAdapter {
}
