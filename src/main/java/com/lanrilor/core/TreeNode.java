/*
 * Generic tree node holding a mutable value and an ordered list of child nodes.
 */
package com.lanrilor.core;

import java.util.ArrayList;

public class TreeNode<T>
{
  private final ArrayList<TreeNode<T>> children = new ArrayList<>();
  private T value;

  public TreeNode(T value)
  {
    setValue(value);
  }

  public void addChild(TreeNode<T> node)
  {
    children.add(node);
  }

  public void addChildren(ArrayList<TreeNode<T>> nodes)
  {
    children.addAll(nodes);
  }

  public ArrayList<TreeNode<T>> getChildren()
  {
    // Returns the live internal list, so changes made through it alter this node's children.
    return children;
  }

  public T getValue()
  {
    return value;
  }


  public void clearChildren()
  {
    children.clear();
  }

  public void setValue(T value)
  {
    this.value = value;
  }


}
