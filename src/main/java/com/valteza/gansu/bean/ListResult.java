package com.valteza.gansu.bean;

/**
 * An answer that carries a list.
 */
public class ListResult extends Result {
}
