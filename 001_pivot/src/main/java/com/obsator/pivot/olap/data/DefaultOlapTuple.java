/*
 * A tuple stored as a MemberList; its dimensionality is the number of members it holds.
 */
package com.obsator.pivot.olap.data;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.MemberList;
import com.obsator.pivot.olap.metadata.OlapMember;

import java.util.List;

/**
 * Default implementation of an OlapTuple.
 */
public class DefaultOlapTuple implements OlapTuple
{
  protected MemberList members;

  public DefaultOlapTuple()
  {
    EvaluationVersion.startEvaluation();
    members = new MemberList();
  }

  public DefaultOlapTuple(OlapMember a_Member)
  {
    EvaluationVersion.startEvaluation();
    members = new MemberList(a_Member);
  }

  /**
   * Members from the list are put into a new MemberList.
   */
  public DefaultOlapTuple(List a_Members)
  {
    EvaluationVersion.startEvaluation();
    members = new MemberList(a_Members);
  }

  public void addMember(OlapMember a_Member)
  {

    members.add(a_Member);
  }

  public void addMembers(List a_Members)
  {
    members.addAll(a_Members);
  }

  public int getDimensionality()
  {
    return members.size();
  }

  public MemberList getMembers()
  {
    return members;
  }

  public String toString()
  {
    return members.toString();
  }

}
