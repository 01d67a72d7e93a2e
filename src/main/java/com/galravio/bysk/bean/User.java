/*
 * Plain holder of a user's name and sid strings.
 */
package com.galravio.bysk.bean;

public class User {
    public String name;
    public String sid;
}
