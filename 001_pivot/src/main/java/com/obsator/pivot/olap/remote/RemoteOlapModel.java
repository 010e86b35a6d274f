package com.obsator.pivot.olap.remote;

import com.obsator.bootstrap.EvaluationVersionPlaceholder;
