package com.ellefen.jdbc.ddhybrid.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks code a security review looked at: when, who, and the finding's tag. */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface SecurityReview
{
  String date();

  String author();

  String tag();
}
