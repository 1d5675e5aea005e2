// Stand-in for the Branch SDK (BranchError): the stand-in never fails, so none is made.
package io.branch.referral;

public class BranchError {
}
