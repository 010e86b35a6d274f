package com.obsator.pivot.olap.remote;

import com.obsator.pivot.bootstrap.EvaluationVersion;
